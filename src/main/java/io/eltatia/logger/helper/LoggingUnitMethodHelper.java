/*
 * Collects reflected methods and the logging settings that apply to them, either from given
 * classes or from classes found by scanning package directories on a class loader. It then
 * reshapes those results: it drops static methods, keys methods by their step string, and pairs
 * parameter names with argument values. It also builds identity-style strings, and uses a cached
 * package-prefix check to decide whether a class should be rendered with its own toString.
 */
package io.eltatia.logger.helper;

import io.eltatia.logger.annotation.Logging;
import io.eltatia.logger.annotation.LoggingUnit;

import java.io.File;
import java.lang.reflect.Method;
import java.lang.reflect.Modifier;
import java.lang.reflect.Parameter;
import java.net.URI;
import java.net.URL;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Enumeration;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;

public final class LoggingUnitMethodHelper {
	private LoggingUnitMethodHelper() {
		super();
	}
	
	public static final void removeStaticMethods(Map<Method, ?> methods) {
		if(methods == null) {
			return;
		}
		// Iterates over a copy of the key set, because removing entries while iterating the live
		// key set would throw ConcurrentModificationException.
		for(Method method:new HashSet<>(methods.keySet())) {
			if(Modifier.isStatic(method.getModifiers())) {
				methods.remove(method);
			}
		}
	}
	
	/**
	 * A failure for one package is printed and scanning moves on to the next. If no class is found
	 * for any package, the search repeats on the parent loader. The recursion ends with an empty
	 * set once getParent returns null.
	 */
	private static Set<Class<?>> findClasses(ClassLoader classLoader, String... packageNames) {
		Set<Class<?>> classSet = new HashSet<Class<?>>();
		if(classLoader == null) {
			return classSet;
		}
		String packageName;
		for(int i=0; i < packageNames.length; i++) {
			packageName = packageNames[i];
			try {
		        // Resource lookups are path based, so a package such as a.b is looked up as a/b.
		        Enumeration<URL> resources = classLoader.getResources(packageName.replace('.', '/'));
		        List<File> dirs = new ArrayList<File>();
		        while (resources.hasMoreElements()) {
		            URL resource = resources.nextElement();
		            dirs.add(new File(new URI(resource.getFile()).getPath()));
		        }
		        for (File directory : dirs) {
		        	findClasses(classSet, directory, packageName);
		        }
			} catch(Exception e) {
				e.printStackTrace();
			}
		}
		if(classSet.isEmpty()) {
			return findClasses(classLoader.getParent(), packageNames);
		}
        return classSet;
	}
	
	/**
	 * Each subdirectory extends the package name, and the six-character .class suffix is stripped;
	 * for example, Foo.class under package a.b loads a.b.Foo. Class.forName also initializes every
	 * class it loads.
	 */
	private static void findClasses(Set<Class<?>> classSet, File directory, String packageName) throws ClassNotFoundException {
		if(directory.exists()) {
			File[] files = directory.listFiles();
			for (File file : files) {
				if (file.isDirectory()) {
					findClasses(classSet, file, packageName + "." + file.getName());
				} else if (file.isFile() && file.getName().endsWith(".class")) {
					classSet.add(Class.forName(packageName + "."	+ file.getName().substring(0, file.getName().length() - 6)));
				}
			}
		}
	}
	
	/**
	 * For declared methods, the settings come from the method's own annotation first, then the
	 * class annotation, then the default unit. Inherited public methods are added only when they
	 * carry their own annotation. Because putIfAbsent is used, the first entry stored for a method
	 * wins across all the classes passed in.
	 */
	public static Map<Method, LoggingUnit> searchForLoggingUnits(LoggingUnit defaultLogUnit, Class<?>... clazzes) {
		Map<Method, LoggingUnit> targetMethods = new HashMap<Method, LoggingUnit>();
		for(Class<?> clazz:clazzes) {
			Logging classLogging = clazz.getDeclaredAnnotation(Logging.class);
			LoggingUnit classLogUnit = classLogging == null?null:LoggingUnit.Builder().builder(classLogging).build();
			Method[] declaredMethods = clazz.getDeclaredMethods();
			for(Method method:declaredMethods) {
				Logging methodLog = method.getDeclaredAnnotation(Logging.class);
				if(methodLog != null) {
					targetMethods.putIfAbsent(method, LoggingUnit.Builder().builder(methodLog).build());
				} else if(classLogUnit != null) {
					targetMethods.putIfAbsent(method, LoggingUnit.Builder().builder(classLogging).build());
				} else if(defaultLogUnit != null){
					targetMethods.putIfAbsent(method, LoggingUnit.Builder().builder(defaultLogUnit).build());
				}
			}
			Method[] methods = clazz.getMethods();
			for(Method method:methods) {
				if(!targetMethods.containsKey(method)) {
					Logging methodLog = method.getDeclaredAnnotation(Logging.class);
					if(methodLog != null) {
						targetMethods.putIfAbsent(method, LoggingUnit.Builder().builder(methodLog).build());
					}
				}
			}
		}
		return targetMethods;
	}
	
	/**
	 * Uses the current thread's context class loader. A null package array yields an empty map
	 * instead of a scan.
	 */
	public static Map<Method, LoggingUnit> searchForLoggingUnits(LoggingUnit defaultLogUnit, String... packages) {
		if(packages == null) {
			return new HashMap<Method, LoggingUnit>();
		}
		Set<Class<?>> classSet = findClasses(Thread.currentThread().getContextClassLoader(), packages);
		return searchForLoggingUnits(defaultLogUnit, classSet.toArray(new Class<?>[classSet.size()]));
	}
	
	/**
	 * Unlike the class search, there is no default fallback here, so the result is null when
	 * neither the method nor its class is annotated.
	 */
	public static LoggingUnit createLoggingUnitsFromMethod(Method method) {
		Logging methodLog = method.getDeclaredAnnotation(Logging.class);
		if(methodLog != null) {
			return LoggingUnit.Builder().builder(methodLog).build();
		}
		
		Logging classLog = method.getDeclaringClass().getDeclaredAnnotation(Logging.class);
		
		return classLog == null?null:LoggingUnit.Builder().builder(classLog).build();
	}
	
	/**
	 * Methods whose unit has a null step are left out. When two methods share a step, the one
	 * stored last in HashMap iteration order wins.
	 */
	public static Map<String, Method> convertToStepMethods(Map<Method, LoggingUnit> onTargetMethods) {
		Map<String, Method> onTargetMethodStepList = new HashMap<String, Method>();
		for(Map.Entry<Method, LoggingUnit> entry:onTargetMethods.entrySet()) {
			String step = entry.getValue().getStep();
			if(step != null) {
				onTargetMethodStepList.put(step, entry.getKey());
			}
		}
		return onTargetMethodStepList;
	}
	
	
	/**
	 * Returns null rather than an empty map when there are no arguments. An arguments array
	 * shorter than the parameter list throws an index exception.
	 */
	public static final Map<String, Object> parseMethod(final Method method, final Object[] arguments) {
		if(arguments == null || arguments.length == 0) {
			return null;
		}
		Parameter[] parameters = method.getParameters();
		Map<String, Object> parameterMap = new LinkedHashMap<String, Object>();
		for(int i=0; i < parameters.length; i++) {
			parameterMap.put( parameters[i].getName(), arguments[i] );
		}
		
		return parameterMap;
	}
	
	/**
	 * Identity-style string of the object: its class name and hex hash code.
	 * 
	 * @param obj
	 * @return
	 */
	public static final String toString(final Object obj) {
		if(obj == null){
			return null;
		} 
		// Uses the object's own hashCode, so a class that overrides it shows that value rather
		// than the identity hash.
		return obj.getClass().getName() +"@" + Integer.toHexString(obj.hashCode());
	}
	
	private static final Set<String> classPackageDirectToString = Collections.unmodifiableSet(
			Arrays.asList("java", "javax", "jdk", "com.sun", "sun")
				.stream().collect(Collectors.toSet())
	);
	/**
	 * Caches both true and false answers per class, so a repeated lookup skips the name parsing.
	 */
	private static final Map<Class<?>, Boolean> toStringClasses = new HashMap<>();
	
	/**
	 * To check if the object should be formed by toString() method, i.e. its class
	 * lies in one of the packages of classPackageDirectToString.
	 * @param clazz
	 * @return
	 */
	public static final boolean isToString(Class<?> clazz) {
		// Tests the first name segment, then the first two; for example, java.util.List matches on
		// java, com.sun.X matches on com.sun, and org.x.Y or a dotless name gives false.
		Boolean cached = toStringClasses.get(clazz);
		if(cached != null) {
			return cached;
		}
		
		String prefix = clazz.getName();
		int index = prefix.indexOf('.');
		if(index == -1) {
			toStringClasses.put(clazz, false);
			return false;
		} else if(classPackageDirectToString.contains(prefix.substring(0, index))) {
			toStringClasses.put(clazz, true);
			return true;
		}
		
		index = prefix.indexOf('.', index + 1);
		if(index == -1) {
			toStringClasses.put(clazz, false);
			return false;
		} else if(classPackageDirectToString.contains(prefix.substring(0, index))) {
			toStringClasses.put(clazz, true);
			return true;
		}
		
		toStringClasses.put(clazz, false);
		return false;
	}
}
