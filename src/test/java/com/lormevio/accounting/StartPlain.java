package com.lormevio.accounting;

import org.robolectric.annotation.GraphicsMode;

/**
 * The start for machines where Robolectric has no native graphics (it ships them for Linux x86_64, macOS and
 * Windows): the same run, with the visible texts printed and the PNGs left blank.
 * Run: mvn -B test -Dtest=StartPlain -Dsurefire.failIfNoSpecifiedTests=false
 */
@GraphicsMode(GraphicsMode.Mode.LEGACY)
public class StartPlain extends Start {
}
