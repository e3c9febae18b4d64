/*
 * Validator whose validate override is empty, so it records nothing.
 */
package kd.bd.assistant.plugin.basedata;

import kd.bos.entity.validate.AbstractValidator;

public class AccountViewEditValidator extends AbstractValidator {
    @Override
    public void validate() {
    }
}
