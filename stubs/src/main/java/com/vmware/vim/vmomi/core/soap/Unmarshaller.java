/*
 * Working replacement of an outside library (VMOMI client): the reader of VMODL data.
 */
package com.vmware.vim.vmomi.core.soap;

/**
 * Turns transferred data back into VMODL objects.
 */
public interface Unmarshaller {
}
