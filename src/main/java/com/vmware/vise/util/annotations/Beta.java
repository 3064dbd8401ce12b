package com.vmware.vise.util.annotations;

import java.lang.annotation.Documented;

/**
 * Marks an API that may still change.
 */
@Documented
public @interface Beta {

   /**
    * @return a note on why the API is not final
    */
   String value();
}
