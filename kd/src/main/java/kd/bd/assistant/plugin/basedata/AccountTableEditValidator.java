/*
 * Validator in which initializeConfiguration, validate and a four-argument addMessage taking
 * title, content and error level all have empty bodies, so nothing is configured or recorded.
 */
package kd.bd.assistant.plugin.basedata;

import kd.bos.entity.ExtendedDataEntity;
import kd.bos.entity.validate.AbstractValidator;
import kd.bos.entity.validate.ErrorLevel;

public class AccountTableEditValidator extends AbstractValidator {
    public void initializeConfiguration(){
    }

    public void addMessage(ExtendedDataEntity dataEntity, String title, String content, ErrorLevel errorLevel){
    }

    @Override
    public void validate() {
    }
}
