/*
 * Save validator whose validate body is empty, so it reports no errors. It only publishes a
 * separator constant.
 */
package kd.bd.assistant.plugin.bdctrl.validator;

import kd.bos.entity.validate.AbstractValidator;

/**
 * 可控辅助资料保存校验器
 */
public class BdCtrlAssistantSaveValidator extends AbstractValidator {

	public static final String SPLIT_OF_SORT_ITEM = "_split_";

	@Override
	public void validate() {

	}

}
