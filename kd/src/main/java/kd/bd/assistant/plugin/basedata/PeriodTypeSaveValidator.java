/*
 * Period type save validator; validate adds no message.
 */
package kd.bd.assistant.plugin.basedata;

import kd.bos.entity.validate.AbstractValidator;

public class PeriodTypeSaveValidator extends AbstractValidator {

    @Override
    public void validate() {

    }
}
