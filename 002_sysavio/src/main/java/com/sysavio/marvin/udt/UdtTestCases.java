/*
 * Builds a Hibernate SessionFactory from src/main/hibernate.cfg.xml and checks that
 * TreLogicalOperator rows load through a criteria query inside a transaction. Because the class
 * extends the JUnit 3 TestCase, the JUnit 4 annotations have no effect when it runs that way, so
 * testHibernateMappingFile builds the factory itself when none exists and tearDown closes it after
 * each test.
 */
package com.sysavio.marvin.udt;

import com.sysavio.watchpoint.pmm.entities.titlefilter.TreLogicalOperator;

import java.io.File;
import java.util.List;

import junit.framework.TestCase;

import org.hibernate.Criteria;
import org.hibernate.Session;
import org.hibernate.SessionFactory;
import org.hibernate.Transaction;
import org.hibernate.cfg.Configuration;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;

public class UdtTestCases extends TestCase{
	
	private SessionFactory sf;
	
	@Before
	public void SetUpSession(){
		if(sf==null){
			// The path is relative to the working directory, so the tests must run from the
			// directory that contains src.
			File f = new File("src/main/hibernate.cfg.xml");
			Configuration config = new Configuration();
		    
		    config.configure(f);
		   
		    sf = config.buildSessionFactory();
		}
	}
	
	// A JUnit 3 TestCase runs tearDown, not methods marked @After.
	@Override
	protected void tearDown() {
		tearDownSession();
	}

	@After
	public void tearDownSession() {
	    try {
			// With no factory built, sf is null and the resulting NullPointerException is caught
			// and printed below.
			if(!sf.isClosed()) {
				sf.close();
			}
		} catch (Exception e) {
			System.out.println("unable to close connection");
			e.printStackTrace();
			
		}
	}
	
	@Test
	public void testHibernateMappingFile(){
		if(sf==null){
			SetUpSession();
		}
		
		Session s = sf.getCurrentSession();
		
		// The rows are read inside this transaction and it is committed once the names are
		// printed.
		Transaction tx = s.beginTransaction();
		
		Criteria crit = s.createCriteria(TreLogicalOperator.class);
		
		@SuppressWarnings("unchecked")
		List<TreLogicalOperator> operators = crit.list();
		
		for(TreLogicalOperator operator:operators){
			System.out.println(operator.getName());
		}
		
		tx.commit();
		
		assertTrue(true);
	}
	
	@Test
	public void testRule() {
	
	}

}
