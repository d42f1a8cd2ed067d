package com.galritro.apac.smartjobs.model;

import java.util.HashMap;

/**
 * @class Model A dynamic field-index data model.
 */
public class Model extends HashMap<String, Object> {
}
