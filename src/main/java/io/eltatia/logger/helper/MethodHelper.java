/*
 * Static helpers that build "#"-separated location strings for log lines, either "class#method" or
 * "file#class#method#line". The stack-walking methods each skip a given number of frames and take
 * the first remaining frame that meets their own test: any frame, a proxy-suffixed method, a
 * declaring class in a set, a class name in a set, or a package in a set. The chosen frame is
 * formatted by the private aquireLineOfCode through fillStep and transferMethodName.
 * aquireLineOfCodeOnMethod builds the same kind of string from a Method's bytecode through
 * Javassist. The logLight flag drops the source file name and the package from every such string.
 */
package io.eltatia.logger.helper;

import java.lang.invoke.MethodType;
import java.lang.reflect.Method;
import java.net.URI;
import java.net.URL;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.Optional;
import java.util.Set;
import java.util.function.Function;

import javassist.ClassPool;
import javassist.CtClass;
import javassist.CtMethod;

public final class MethodHelper {

	/**
	 * The private constructor keeps this class from being instantiated, since every member is
	 * static.
	 */
	private MethodHelper() {
	}

	/**
	 * Returns the path of a ".java" file lying beside the class file, or null when there is no
	 * such file. For example, class "a.b.Foo" looks up the resource "a/b/Foo.class" and checks for
	 * "Foo.java" in the same directory.
	 */
	public static final String getSourceFileName(Class<?> clazz) {
		String className = clazz.getName();
		String classFileName = className.replace('.', '/') + ".class";

		// Use the class's ClassLoader to find the resource; classes of the bootstrap loader have none
		if (clazz.getClassLoader() == null) {
			return null;
		}
		URL classUrl = clazz.getClassLoader().getResource(classFileName);
		if (classUrl == null) {
			return null;
		}
		// A class inside a jar yields a ".../x.jar!/..." path, which may still end in ".class";
		// the existence check below then returns null. Escapes such as %20 are decoded.
		String classFilePath = URI.create(classUrl.getFile()).getPath();
		// Any other resource path, such as one not naming a file, yields null.
		if (!(classFilePath.endsWith(".class") || classFilePath.endsWith(".java"))) {
			return null;
		}
		Path classPath = Paths.get(classFilePath);
		// The sibling is named with the simple class name, so for "a.b.C" it looks for "C.java"
		// beside "C.class".
		Path sourcePath = classPath.resolveSibling(clazz.getSimpleName() + ".java");
		if (sourcePath.toFile().exists()) {
			return sourcePath.toString();
		}
		return null;
	}

	public static final String getClassMethodName(StackTraceElement contextStack) {
		return contextStack.getClassName() + "#" + contextStack.getMethodName();
	}

	/**
	 * Only the class-name part is passed through func. A null func gives the same result as the
	 * one-argument overload.
	 */
	public static final String getClassMethodName(StackTraceElement contextStack, Function<String, String> func) {
		if (func != null) {
			return func.apply(contextStack.getClassName()) + "#" + contextStack.getMethodName();
		}
		return contextStack.getClassName() + "#" + contextStack.getMethodName();
	}

	public static final String getClassMethodName(Method method) {
		return method.getDeclaringClass().getName() + "#" + method.getName();
	}

	/**
	 * For example "lambda$run$0" becomes "lambda$run" and "save$_proxy_$_eltatia_$_io_$" becomes
	 * "save".
	 */
	public static final String transferMethodName(String methodName) {

		// strip the proxy suffix and the numeric index of lambda methods
		String str = methodName.replace("$_proxy_$_eltatia_$_io_$", "").replaceAll("^(lambda\\$[^\\$]+)\\$\\d+$", "$1");
		// A name made up only of the proxy suffix strips to "", so the original name is returned
		// unchanged rather than an empty string.
		return str.isEmpty() ? methodName : str;
	}

	/**
	 * Appends "file#class" to buffer. In light mode the file becomes empty and the class loses its
	 * package, so "Foo.java" and "a.b.Foo" give "#Foo".
	 */
	private static final void fillStep(boolean logLight, StringBuilder buffer, String sourceFileName,
			String className) {
		// light case
		if (logLight) {
			sourceFileName = "";
			int idx1 = className.lastIndexOf('.');
			if (idx1 > -1) {
				className = className.substring(idx1 + 1);
			}
		}
		buffer.append(sourceFileName).append('#').append(className);
	}

	public static final String getClassAndName(Class<?> declaringClass, String methodName) {
		return getClassAndName(declaringClass.getName(), methodName);
	}

	public static final String getClassAndName(String className, String methodName) {
		return className + "#" + methodName;
	}

	/**
	 * Produces "Foo.java#a.b.Foo#save#42", or "#Foo#save#42" in light mode. The method name first
	 * goes through transferMethodName.
	 */
	private static final String aquireLineOfCode(StackWalker.StackFrame stackFrame, boolean logLight) {
		StringBuilder buffer = new StringBuilder();
		fillStep(logLight, buffer, stackFrame.getFileName(), stackFrame.getClassName());
		return buffer.append('#').append(transferMethodName(stackFrame.getMethodName())).append('#').append(stackFrame.getLineNumber())
				.toString();
	}

	/**
	 * StackWalker.walk starts its stream at the frame that called walk, which is this method. So
	 * skip 0 yields this method's own frame and skip 1 yields its caller. Returns null when skip
	 * passes the bottom of the stack.
	 */
	public static final String aquireLineOfCode(int skip, boolean logLight) {
		Optional<StackWalker.StackFrame> stackFrameOptional = java.lang.StackWalker
				.getInstance(java.lang.StackWalker.Option.RETAIN_CLASS_REFERENCE)
				.walk(stackFrameStream -> stackFrameStream.skip(skip).findFirst());
		if (!stackFrameOptional.isPresent()) {
			return null;
		}
		return aquireLineOfCode(stackFrameOptional.get(), logLight);
	}

	/**
	 * Finds the first frame at or below the skipped depth whose method carries the proxy suffix.
	 * The printed method name then has that suffix removed by transferMethodName.
	 */
	public static final String aquireLineOfCodeLoggingMethod(int skip, boolean logLight) {

		Optional<StackWalker.StackFrame> stackFrameOptional = java.lang.StackWalker
				.getInstance(java.lang.StackWalker.Option.RETAIN_CLASS_REFERENCE)
				.walk(stackFrame -> stackFrame.skip(skip)
						.filter(onStackFrame -> onStackFrame.getMethodName().endsWith("$_proxy_$_eltatia_$_io_$")).findFirst());
		if (!stackFrameOptional.isPresent()) {
			return null;
		}
		return aquireLineOfCode(stackFrameOptional.get(), logLight);
	}

	/**
	 * Matching on the declaring Class object needs RETAIN_CLASS_REFERENCE; without it
	 * getDeclaringClass throws UnsupportedOperationException.
	 */
	public static final String aquireLineOfCode(int skip, boolean logLight, final Set<Class<?>> catchClasses) {

		Optional<StackWalker.StackFrame> stackFrameOptional = java.lang.StackWalker
				.getInstance(java.lang.StackWalker.Option.RETAIN_CLASS_REFERENCE).walk(stackFrame -> stackFrame.skip(skip)
						.filter(onStackFrame -> catchClasses.contains(onStackFrame.getDeclaringClass())).findFirst());
		if (!stackFrameOptional.isPresent()) {
			return null;
		}
		return aquireLineOfCode(stackFrameOptional.get(), logLight);
	}

	/**
	 * Matching here is on the class-name string, so the default walker without class references is
	 * enough. Names must be exact binary names, for example "a.B$C" for a nested class.
	 */
	public static final String aquireLineOfCodeWithClassNames(int skip, boolean logLight,
			final Set<String> catchClassNames) {

		Optional<StackWalker.StackFrame> stackFrameOptional = java.lang.StackWalker.getInstance().walk(
				stackFrame -> stackFrame.skip(skip).filter(onStackFrame -> catchClassNames.contains(onStackFrame.getClassName()))
						.findFirst());
		if (!stackFrameOptional.isPresent()) {
			return null;
		}
		return aquireLineOfCode(stackFrameOptional.get(), logLight);
	}

	/**
	 * A frame's package is its class name up to the last dot, compared exactly. "a.b.C" therefore
	 * matches "a.b" but not the parent package "a".
	 */
	public static final String aquireLineOfCodeByPackages(int skip, boolean logLight, final Set<String> catchPackages) {
		
		Optional<StackWalker.StackFrame> stackFrameOptional = java.lang.StackWalker.getInstance()
				.walk(stackFrame -> stackFrame.skip(skip).filter(onStackFrame -> {
					final String className = onStackFrame.getClassName();
					int keyIdx = className.lastIndexOf('.');
					// classes in the default package have no package to match
					return keyIdx > -1 && catchPackages.contains(className.substring(0, keyIdx));
				}).findFirst());
		if (!stackFrameOptional.isPresent()) {
			return null;
		}
		return aquireLineOfCode(stackFrameOptional.get(), logLight);
	}

	/**
	 * Reads the declaring class through the default Javassist pool; the method is found by name and
	 * descriptor, so each overload gets its own line.
	 */
	public static final String aquireLineOfCodeOnMethod(boolean logLight, Method method) {
		try {
			String className = method.getDeclaringClass().getName();
			String methodName = method.getName();

			ClassPool pool = ClassPool.getDefault();
			CtClass ctClass = pool.get(className);
			// The JVM descriptor selects the exact overload. For example, a void method taking
			// (String, int) gives "(Ljava/lang/String;I)V".
			CtMethod ctMethod = ctClass.getMethod(methodName, MethodType.methodType(method.getReturnType(), method.getParameterTypes()).toMethodDescriptorString());
			// Get the first line number of the method
			int lineNumber = ctMethod.getMethodInfo().getLineNumber(0) - 1;

			StringBuilder buffer = new StringBuilder();
			fillStep(logLight, buffer, ctClass.getClassFile().getSourceFile(), className);
			// Unlike the stack-frame variants, this string ends with a trailing '#'.
			return buffer.append('#').append(transferMethodName(methodName)).append('#').append(lineNumber < 0 ? 0 : lineNumber).append('#').toString();
		} catch (Exception e) {
			e.printStackTrace();
		}

		return null;
	}
}
