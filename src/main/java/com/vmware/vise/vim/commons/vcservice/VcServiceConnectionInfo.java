package com.vmware.vise.vim.commons.vcservice;

/**
 * How the application is connected to a {@link VcService}.
 */
public class VcServiceConnectionInfo {
}
