/*
 * An Input that also exposes its detail sub inputs.
 */
package com.drariria.ui.core.linkinput;

import com.drariria.ui.core.input.Input;

/**
 * 拥有主表字段和子表字段，所以和Input没啥区别
 */
public interface LinkInput extends Input{
	public SubInput[] getSubInput();
}
