package com.sysavio.marvin.metadata;

import java.io.File;
import java.lang.annotation.Annotation;
import java.lang.reflect.Method;
import java.net.URL;
import java.net.URLClassLoader;
import java.util.ArrayList;
import java.util.Enumeration;
import java.util.List;
import java.util.jar.JarEntry;
import java.util.jar.JarFile;

/**
 * Loads classes from a jar file.
 * 
 * Classes containing signatures in the form of:
 * <pre>{@code
 * {@literal @}ActionAnnotations(version = "1.0")
 * public class SampleGroup {
 * 
 *     {@literal @}Action(name="sample:open")
 *     public void open(MyThing t) {
 *         System.out.println("SampleGroup: open");
 *     }
 * }
 * }</pre>
 *      
 * Can be loaded from a jar file.
 *       
 *
 */
public class JarThing {
    

    /**
     * 
     * Get a list of annotated methods given a class using reflection.
     * 
     * 
     * @param c Class
     * @return Methods that contain annotations {@literal @}Action.
     * 
     */
    public static List<Method> getAnnotatedMethods(Class<Object> c) {
        // Only methods declared on c itself are scanned, whatever their visibility; inherited
        // methods are not included.
        List<Method> list = new ArrayList<Method>();
        Method [] methods = c.getDeclaredMethods();
        for (Method m : methods) {
            if (isAnnotatedMethod(m)) {
                list.add(m);
            }
        }
        return list;
    }
    
    /**
     * 
     * Get annotated classes from given jar file.
     * 
     * @param jarlocation Path to jar file
     * 
     * @return List of classes 
     */
    public static List<Class<Object>> getAnnotatedClasses(String jarlocation) {
        List<String> classNameList = getClassNamesFromJar(jarlocation);
        List<Class<Object>> classList = new ArrayList<Class<Object>>();
        for (String clsname : classNameList) {
            // The jar is reopened through a new loader for every class name, so cost grows with
            // the number of entries.
            Class<Object> c = getClassFromJar(jarlocation,clsname);
            if (c != null && isAnnotatedClass(c)) {
                classList.add(c);
            }
        }
        return classList;
    }
    
    /**
     * 
     * @param c Class
     * @return String containing version data.
     * The string is empty if it's not marked with the {@literal @}ActionAnnotation
     * class.  Otherwise it's null.
     */
    public static String getAnnotatedVersion(Class<Object> c) {
        Annotation [] annoList = c.getAnnotations();
        for (Annotation anno : annoList) {
            if (anno instanceof ActionAnnotations) {
                return null;
            }
        }
        return "";
    }
    
    /**
     * 
     * @param m Method containing annotation {@literal @}Action
     * @return String containing name data in the annotation.
     */
    public static String getAnnotatedName(Method m) {
        Annotation [] annoList = m.getAnnotations();
        for (Annotation anno : annoList) {
            if (anno instanceof ActionAnnotations.Action) {
                return ((ActionAnnotations.Action)anno).name();
            }
        }
        return "";    
    }
    
    /**
     * 
     * @param c Class
     * @return true if the class contains annotation {@literal @}ActionAnnotaion
     * false otherwise.
     */
    public static boolean isAnnotatedClass(Class<Object> c) {
        Annotation [] annoList = c.getAnnotations();
        for (Annotation anno : annoList) {
            if (anno instanceof ActionAnnotations) {
                return true;
            }
        }
        return false;
    }
    
    /**
     * 
     * @param m Method
     * @return true if the method contains annotation {@literal @}Action
     * false otherwise.
     */
    public static boolean isAnnotatedMethod(Method m) {
        Annotation [] annoList = m.getAnnotations();
        for (Annotation anno : annoList) {
            if (anno instanceof ActionAnnotations.Action) {
                return true;
            }
        }
        return false;    
    }

    /**
     * Print out annotated methods as a string.
     * 
     * @param m Method
     * 
     * @return String containing method data.
     */
    public static String printAnnotatedMethod(Method m) {
        StringBuffer s = new StringBuffer();
        Class [] paramTypes = m.getParameterTypes();
        s.append(m.getName());
        // With no parameters only the bare name is printed, as in "close". Otherwise the result
        // looks like "open(com.x.MyThing, int)".
        if (paramTypes.length > 0) {
            s.append("(");
        }
        for (int i = 0; i < paramTypes.length; i++) {
            Class<Object> paramType = paramTypes[i];
            s.append(paramType.getName());
            if (i < (paramTypes.length - 1)) {
                s.append(", ");
            }
        }
        if (paramTypes.length > 0) {
            s.append(")");
        }
        return s.toString();
    }
    
    private static List<String> getClassNamesFromJar(String jarlocation) {
        
        final String classSuffix = ".class";
        List<String> list = new ArrayList<String>();
        try (JarFile jarfile = new JarFile(jarlocation)) {
            Enumeration<JarEntry> e = jarfile.entries();
            while(e.hasMoreElements()) {
                // Entry names use '/' separators, so "com/x/Foo.class" becomes "com.x.Foo". Nested
                // classes keep their '$' form, such as "com.x.Foo$Bar".
                String entry = e.nextElement().toString();
                if (entry.endsWith(classSuffix)) {
                    String dotted = entry.substring(0,entry.indexOf(classSuffix));
                    dotted = dotted.replace('/', '.');
                    list.add(dotted);
                }
            }
        }
        catch(Exception e) {
            e.printStackTrace();
        }
        return list;
    }
    
    
    private static Class<Object> getClassFromJar(String pathlocation, String clazz) {
        URL url = null;
        try {
            // Each call builds a fresh URLClassLoader over the one jar. A class the parent loader
            // cannot see is therefore defined again on every call.
            url = new File(pathlocation).toURI().toURL();
            URLClassLoader loader = new URLClassLoader(new URL[]{url});
            @SuppressWarnings("unchecked")
            Class<Object> c = (Class<Object>) Class.forName(clazz,false,loader);
            return c;
        } catch(Exception e) {
            e.printStackTrace();
            return null;
        }
    }
    
    /**
     * Main method -
     * Test loading classes from jar file.
     */
    
    public static void main(String [] args) {

        // Relative path, resolved against the working directory of the process.
        String jarlocation = "bin/actions/Actions.jar";
        System.out.println("Hello world");
        List<Class<Object>> annotatedClasses =  getAnnotatedClasses(jarlocation);
        for (Class<Object> cls : annotatedClasses) {
            System.out.println(getAnnotatedVersion(cls));
            System.out.println(cls.getName());
            List<Method> methods = getAnnotatedMethods(cls);
            for (Method m : methods) {
                System.out.println("    " + printAnnotatedMethod(m));
            }
        }
    }
}
