/*
 * Result codes telling a passed checklist from a failed one.
 */
package com.galritro.apac.common.ptc

const val RESULT_CODE_CHECKLIST_PASS = 1001

const val RESULT_CODE_CHECKLIST_FAIL = 1002
