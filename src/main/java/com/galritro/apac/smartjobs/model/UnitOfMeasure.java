/*
 * Turns short unit codes into readable names through one fixed static table. getDescription never
 * returns null: a null or unlisted code yields an empty string.
 */
package com.galritro.apac.smartjobs.model;

import java.util.HashMap;

public class UnitOfMeasure {

    /**
     * Filled once, when the class loads, by the instance initializer of an anonymous HashMap
     * subclass; keys match exactly, so "KG" resolves but "kg" does not.
     */
    private static final HashMap<String, String> uomDesc = new HashMap<String, String>() {{
        put("C" , "Centigrade");
        put("F" , "Fahrenheit");
        put("BD", "Bundle");
        put("BL", "Barrels");
        put("BT", "Box");
        put("CA", "Case");
        put("CC", "Cubic Centimetre");
        put("CL", "Coil");
        put("CM", "Centimetre");
        put("CN", "Can");
        put("CR", "Carton");
        put("DR", "Drums");
        put("DY", "Days");
        put("DZ", "Dozen");
        put("EA", "Each");
        put("GM", "Grams");
        put("HR", "Hour");
        put("KG", "Kilograms");
        put("KJ", "Kilojoules");
        put("KL", "Kilolitres");
        put("KM", "Kilometre");
        put("KW", "Kilowatt");
        put("LM", "Lineal Metre");
        put("LN", "Length");
        put("LT", "Litre");
        put("M3", "Cubic Metre");
        put("MG", "Milligram");
        put("ML", "Millilitre");
        put("MM", "Millimetre");
        put("MO", "Months");
        put("MT", "Metre");
        put("PK", "Pack");
        put("PL", "Pallet");
        put("PR", "Pair");
        put("RL", "Roll");
        put("RM", "Ream");
        put("SM", "Square Metre");
        put("TK", "Tank");
        put("TM", "Metric Tonne");
        put("UN", "Units");
        put("WK", "Week");
        put("YR", "Year");
    }};

    /**
     * "M3" gives "Cubic Metre" and an unlisted code gives "", so callers that append the result
     * after a space end with a trailing space for unknown codes.
     */
    public static String getDescription(String uom) {
        String description = uom == null ? null : uomDesc.get(uom);

        if ((uom == null) || (description == null)) {
            return "";
        }
        else {
            return description;
        }
    }

}
