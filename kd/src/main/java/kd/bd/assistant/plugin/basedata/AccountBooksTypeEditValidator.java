/*
 * Validator whose validate override is empty, so it reports no messages.
 */
package kd.bd.assistant.plugin.basedata;

import kd.bos.entity.validate.AbstractValidator;

public class AccountBooksTypeEditValidator extends AbstractValidator {
    @Override
    public void validate() {
    }
}
