/*
 * Inflates vector and animated-vector drawable XML on devices below API 21, using the
 * support-library compat classes, and returns null on API 21 and above. Each resource id's root
 * tag kind is cached, so later calls can go straight to the matching compat factory without
 * parsing.
 */
package com.lormevio.accounting.util;

import android.content.Context;
import android.content.res.Resources;
import android.content.res.XmlResourceParser;
import android.graphics.drawable.Drawable;
import android.os.Build;
import android.support.graphics.drawable.AnimatedVectorDrawableCompat;
import android.support.graphics.drawable.VectorDrawableCompat;
import android.util.AttributeSet;
import android.util.Log;
import android.util.SparseArray;
import android.util.TypedValue;
import android.util.Xml;

import com.lormevio.accounting.tinker.app.AppConfig;

import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserException;

public class DrawableLoader {

    /**
     * Kinds per resource id: 0 means not an XML file, 1 means vector and 2 means animated-vector.
     * An id not yet seen reads as -1.
     */
    private static SparseArray<Byte> cache = new SparseArray<>();

    /**
     * One scratch value reused by every call that has to look a resource up.
     */
    private static TypedValue tempValue = new TypedValue();

    public static Drawable loadDrawable(SparseArray<Byte> cache, Context context, Resources resources, int resId){
        Drawable drawable = null;
        // At API 21 and above this returns null without reading the cache or the resource.
        if(Build.VERSION.SDK_INT >= 21){
            return null;
        }else{
            // A null cache falls back to the shared static one.
            if(cache == null){
                cache = DrawableLoader.cache;
            }
            byte type = cache.get(resId, (byte)-1);

            if(type == 0) //for not xml
                return null;
            else if(type == 1) //vector
                return VectorDrawableCompat.create(resources, resId, context.getTheme());
            else if(type == 2) //animated-vector
                return AnimatedVectorDrawableCompat.create(context, resId);
            else if(type == -1){
                TypedValue value = tempValue;
                try{
                    // With reference resolution on, the value's string holds the file path of the
                    // resource, and a lookup failure returns null without caching anything.
                    resources.getValue(resId, value, true);
                }catch (Exception e){
                    return null;
                }
                // Non-XML files are marked 0 so that later calls skip the lookup.
                if(value.string == null || !value.string.toString().endsWith(".xml")){
                    cache.put(resId, (byte) 0);
                    return null;
                }

                XmlResourceParser parser = null;
                try{
                    parser = resources.getXml(resId);
                    final AttributeSet attrs = Xml.asAttributeSet(parser);
                    // Skips ahead to the root element, and fails if the document ends before one
                    // appears.
                    int type1;
                    while((type1 = parser.next()) != XmlPullParser.START_TAG && type1 != XmlPullParser.END_DOCUMENT);

                    if(type1 != XmlPullParser.START_TAG){
                        throw new XmlPullParserException("No start tag found");
                    }

                    // Any other root tag caches nothing and returns null, so the next call for
                    // that id parses the file again.
                    String name = parser.getName();
                    if("vector".equals(name)){
                        cache.put(resId, (byte)1);
                        drawable = VectorDrawableCompat.createFromXmlInner(resources, parser, attrs, context.getTheme());
                    }else if("animated-vector".equals(name)){
                        cache.put(resId, (byte)2);
                        // Below API 11 the animated-vector kind is still cached, but the drawable
                        // stays null.
                        if(Build.VERSION.SDK_INT >= 11)
                            drawable = AnimatedVectorDrawableCompat.createFromXmlInner(context, resources, parser, attrs, context.getTheme());
                    }

                    // The config-change mask from the resource value is copied onto the drawable.
                    if(drawable != null)
                        drawable.setChangingConfigurations(value.changingConfigurations);

                }catch (Exception e){

                    // A parse or inflate failure returns null, and is logged only in debug builds.
                    if(AppConfig.DEBUG)
                        Log.e("jz", "Exception while inflating drawable" + e.getMessage());
                }finally{
                    if(parser != null)
                        parser.close();
                }
            }
        }

        return drawable;
    }
}
