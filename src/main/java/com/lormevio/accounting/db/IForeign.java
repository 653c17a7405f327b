package com.lormevio.accounting.db;

/**
 * Entities whose foreign objects travel as plain ids in the sync JSON.
 */
public interface IForeign {

    /**
     * Copies the foreign objects' ids into the JSON id fields and clears the objects.
     */
    void updateForeignId();

    /**
     * Rebuilds the foreign objects (id only) from the JSON id fields.
     */
    void restoreForeignId();
}
