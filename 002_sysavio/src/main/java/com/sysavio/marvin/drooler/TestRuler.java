/*
 * Prints the byte length of a rules file resolved against the working directory.
 */
package com.sysavio.marvin.drooler;

import java.io.File;

import org.junit.Test;

public class TestRuler {
	
	@Test
	public void testOpenFile(){
		
		File file = new File("rules/HelloWorld.drl");
		System.out.println(file.length());
	}
	@Test
	public void testCreateRule(){
		
	}

}
