/*
 * Mutable holder for one method call: the target object, the reflected Method, its arguments, a
 * combined return-and-parameter array, and two LogLineSample objects. It has no logic, and every
 * field stays null until its setter is called.
 */
package io.eltatia.logger.model;

import java.lang.reflect.Method;

public class LogLineInvoke {

	private LogLineSample parameterSample;
	private LogLineSample returnSample;
	private Object[] argsForMethod;
	private Object[] returnAndParameter;
	private Object targetObject;
	private Method method;

	public Object[] getArgsForMethod() {
		return argsForMethod;
	}

	public void setArgsForMethod(Object[] argsForMethod) {
		this.argsForMethod = argsForMethod;
	}

	public Object[] getReturnAndParameter() {
		return returnAndParameter;
	}

	public void setReturnAndParameter(Object[] returnAndParameter) {
		this.returnAndParameter = returnAndParameter;
	}

	public Method getMethod() {
		return method;
	}

	public void setMethod(Method method) {
		this.method = method;
	}

	public Object getTargetObject() {
		return targetObject;
	}

	public void setTargetObject(Object targetObject) {
		this.targetObject = targetObject;
	}

	public LogLineSample getParameterSample() {
		return parameterSample;
	}

	public void setParameterSample(LogLineSample parameterSample) {
		this.parameterSample = parameterSample;
	}

	public LogLineSample getReturnSample() {
		return returnSample;
	}

	public void setReturnSample(LogLineSample returnSample) {
		this.returnSample = returnSample;
	}

}
