package com.lorvadex.android.ssm.contacts;

/**
 * Declares no methods, so implementing it adds no obligations.
 */
public interface ContactImporterCallback {

}
