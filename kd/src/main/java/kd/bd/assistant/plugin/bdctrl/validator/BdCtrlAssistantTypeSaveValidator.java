/*
 * Type-level save validator with an empty validate body, so it reports no errors. It exposes a
 * separator and a property-name constant.
 */
package kd.bd.assistant.plugin.bdctrl.validator;

import kd.bos.entity.validate.AbstractValidator;

/**
 * 可控辅助资料类型保存校验器
 * 
 */
public class BdCtrlAssistantTypeSaveValidator extends AbstractValidator {

	public static final String SPLIT_OF_SORT_ITEM = "_split_";
	public static final String PROP_CTRLVIEW = "ctrlview";

	@Override
	public void validate() {

	}

}
