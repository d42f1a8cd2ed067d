/*
 * Lets a model expose an external id of type T and a Long company id.
 */
package com.galritro.apac.smartjobs.model;

public interface ExternalId<T> {
    public T getExternalId();
    public Long getCompanyId();
}
