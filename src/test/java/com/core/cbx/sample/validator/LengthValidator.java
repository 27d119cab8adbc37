package com.core.cbx.sample.validator;

import com.core.cbx.validation.validator.Validator;

/** A rule class for the validation workbooks of ValidationTargetTest and ValidationProfileExportTest. */
public class LengthValidator implements Validator {
}
