package com.evdedex.task;

import bsh.Interpreter;

import com.evdedex.core.KingleParameter;

import java.io.IOException;
import java.sql.SQLException;

/**
 * Runs BeanShell script text with the task parameters bound as "lanbeza" and this runner bound as
 * "logger".
 */
final class BSHTaskRunner extends TaskRunner {
	
	private final String content;

	public BSHTaskRunner(String content) {
		this.content = content;
	}

	@Override
	public void service(KingleParameter lanbeza) throws SQLException, IOException {
		Interpreter inter=new Interpreter();
		try{
			inter.set("lanbeza",lanbeza);
			inter.set("logger",this);
			inter.eval(content);
		}catch(Exception e){
			// Any script failure, including a checked exception, is rethrown unchecked.
			throw new RuntimeException(e);
		}
	}
}
