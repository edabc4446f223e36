/*
 * Base for readers that yield data objects one at a time; here readNext returns null and both
 * constructors keep no state.
 */
package com.drariria.quality.rules.data.DataReader;

import com.drariria.quality.dataobject.DataObject;
import com.drariria.quality.schema.Datareader;

public abstract class DataReaderClass {
    public DataReaderClass() {
        super();
    }



    public DataReaderClass(Datareader dataObjReader) {
    }

    public DataObject readNext() {
        return null;
    }

}
