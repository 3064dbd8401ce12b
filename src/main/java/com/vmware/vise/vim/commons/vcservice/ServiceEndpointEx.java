package com.vmware.vise.vim.commons.vcservice;

/**
 * A service endpoint of a {@link VcService}.
 */
public class ServiceEndpointEx {
}
