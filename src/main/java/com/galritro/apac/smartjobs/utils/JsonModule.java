/*
 * Jackson module that serializes every Date through DateSerializer.
 */
package com.galritro.apac.smartjobs.utils;

import com.fasterxml.jackson.databind.module.SimpleModule;

import java.util.Date;

public class JsonModule extends SimpleModule {

    public JsonModule(){
        addSerializer(Date.class, new DateSerializer());
    }
}
