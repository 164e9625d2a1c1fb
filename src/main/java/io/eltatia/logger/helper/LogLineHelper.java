package io.eltatia.logger.helper;

import io.eltatia.helper.StringHelper;
import io.eltatia.helper.UUIDHelper;
import io.eltatia.logger.Logger;
import io.eltatia.logger.PreDefinition;
import io.eltatia.logger.PreDefinition.LoggerSchemaVersion;
import io.eltatia.logger.PreDefinition.TYPE;
import io.eltatia.logger.model.LogLineInvoke;
import io.eltatia.logger.model.LogLineSample;

import java.io.ByteArrayOutputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;
import java.lang.reflect.Array;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.text.ParseException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Dictionary;
import java.util.Enumeration;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Optional;

public final class LogLineHelper {
	private static final char SEGAMENT_0 = "\\|".charAt(0);
	
	private static final char SEGAMENT_1 = "\\|".charAt(1);
	
	private static final char END_OF_LINE_0 = "\u0003\n".charAt(0);

	public static final String[] readLogLineArray(LoggerSchemaVersion loggerSchemaVersion, String log) {
		String[] logLine = new String[loggerSchemaVersion.getSizeOfParts()];
		
		char[] chars = log.toCharArray();
		
		int last = 0;

		int cnt = 0;
		
		int prev = 0;
		
		int size = loggerSchemaVersion.getSizeOfParts() - 1;
		for (int idx = 0; cnt < size && idx < chars.length; idx++) {
			if (chars[idx] == SEGAMENT_1 && prev != SEGAMENT_0) {
				String substring = new String(chars, last, idx - last);
				logLine[cnt] = substring.trim();
				
				last = idx + 1;
				cnt++;
			}
			prev = chars[idx];
		}
		if(last < chars.length) {
			
			String substring = new String(chars, last, chars.length - last);
			
			if(TYPE.TEXT == TYPE.getType(logLine[4])) {
				substring = StringHelper.unescape(substring, END_OF_LINE_0);
			}
			
			logLine[cnt] = substring.trim();
		} else {
			logLine[cnt] = "";
		}
		
		return logLine;
	}
	
	public static LogLineSample readLogLineSample(LoggerSchemaVersion loggerSchemaVersion, String log) {
		if(log == null || log.trim().length() < loggerSchemaVersion.getSizeOfParts()) {
			return null;
		}
		
		String[] logLineArr = readLogLineArray(loggerSchemaVersion, log.trim());
		
		LogLineSample sample = new LogLineSample();
		sample.setThreadInfo(logLineArr[1]);
		sample.setTraceId(logLineArr[2]);
		sample.setSequenceId(logLineArr[3]);
		sample.setType(logLineArr[4]);
		sample.setStep(logLineArr[5]);
		sample.setPayload(logLineArr[6]);

		return sample;
	}
	
	public static LogLineInvoke readLogLine(LoggerSchemaVersion loggerSchemaVersion, InputStream inputStream) throws IOException {
		LogLineInvoke logLineInvoke = new LogLineInvoke();
		
		ByteArrayOutputStream localBufferStream = new ByteArrayOutputStream();
		try {
			byte previousByte = 0;
			byte beforePreviousByte = 0;
			byte readByte = 0;
	    	while (true) {
	    		readByte = (byte) inputStream.read();
	    		if(readByte == -1) {
	    			break;
	    		}
	    		localBufferStream.write(readByte);
				if (readByte == 10 && previousByte == END_OF_LINE_0 && beforePreviousByte != 92) {
					byte[] logLineBytes = localBufferStream.toByteArray();
					String log = new String(logLineBytes);
					LogLineSample sample = LogLineHelper.readLogLineSample(loggerSchemaVersion, log);
					if (logLineInvoke.getParameterSample() == null) {
						logLineInvoke.setParameterSample(sample);
					} else {
						logLineInvoke.setReturnSample(sample);
					}
					localBufferStream.reset();
				}
				beforePreviousByte = previousByte;
				previousByte = readByte;
	    	}
		} finally {
			inputStream.close();
		}
	    
	    if(localBufferStream.size() > 0 && logLineInvoke.getReturnSample() == null) {
			byte[] logLineBytes = localBufferStream.toByteArray();
			String log = new String(logLineBytes);
			if(!log.trim().isEmpty()) {
				LogLineSample sample = LogLineHelper.readLogLineSample(loggerSchemaVersion, log);
				logLineInvoke.setReturnSample(sample);
			}
		}
	    localBufferStream.close();
	    
	    return logLineInvoke;
	}
	
	public static LogLineInvoke readLogLineFile(LoggerSchemaVersion loggerSchemaVersion, String fileName) throws ParseException, IOException {
		InputStream inputStream = LogLineHelper.class.getClassLoader().getResourceAsStream(fileName);
		if (inputStream == null) {
			throw new FileNotFoundException(fileName);
		}
		return LogLineHelper.readLogLine(loggerSchemaVersion, inputStream);
	}

	public static List<LogLineInvoke> readLogLineFiles(LoggerSchemaVersion loggerSchemaVersion, String... fileNames) throws ParseException, IOException {
		List<LogLineInvoke> logLineInvokes = new ArrayList<LogLineInvoke>();
		for(String fileName:fileNames) {
			LogLineInvoke logLineInvoke = readLogLineFile(loggerSchemaVersion, fileName);
			logLineInvokes.add(logLineInvoke);
		}
		return logLineInvokes;
	}

	public static Method getMatchedMethod(Map<String, Method> onTargetMethodSteps, String step) {
		if(step != null && !step.trim().isEmpty() && step.charAt(step.length()-1) == '#') {
			for(Map.Entry<String, Method> entry:onTargetMethodSteps.entrySet()) {
				if(step.equals(entry.getKey())) {
					return entry.getValue();
				}
			}
			
			step = step.substring(0, step.length()-1);
			step = step.substring(0, step.lastIndexOf('#'));
			
			Method method = null;
			for(Map.Entry<String, Method> entry:onTargetMethodSteps.entrySet()) {
				
				String key = entry.getKey();
				
				if(key.charAt(key.length()-1) == '#') {
					key = key.substring(0, key.length()-1);
					key = key.substring(0, key.lastIndexOf('#'));
					
					if(key.equals(step)) {
						if(method != null) {
							throw new RuntimeException("cant identify similar method name: " + method.getName());
						}
						method = entry.getValue();
					}
				}
			}
			return method;
		}
		return null;
	}
	
	public static void invokeLogLine(Logger logger, LogLineInvoke logLineInvoke) throws IllegalAccessException, InvocationTargetException {
		if(logLineInvoke == null || logLineInvoke.getParameterSample() == null || logLineInvoke.getMethod() == null) {
			return;
		}
		try {
			String theSequenceId = logLineInvoke.getParameterSample().getSequenceId();
			String traceId = logLineInvoke.getParameterSample().getTraceId();
			
			if (theSequenceId != null && !theSequenceId.trim().isEmpty()) {
				traceId = traceId != null && !traceId.trim().isEmpty() ? traceId : UUIDHelper.getUUID(PreDefinition.LENGTH_STEP_TRACE_ID);
				int idx = theSequenceId.lastIndexOf('-');
				if (idx > -1) {
					int stepNumber = Integer.parseInt(theSequenceId.substring(idx + 1));
					logger.setStepLogId(traceId + "-" + theSequenceId.substring(0, idx) + "-" + (stepNumber - 1), false);
				} else {
					int stepNumber = Integer.parseInt(theSequenceId);
					logger.setStepLogId(traceId + "-" + (stepNumber - 1), false);
				}
			}

			Object retVal = logLineInvoke.getMethod().invoke(logLineInvoke.getTargetObject(),
					logLineInvoke.getArgsForMethod());
			logLineInvoke.setReturnAndParameter(new Object[] { retVal });
		} finally {
			logger.reset();
		}
	}
	
	
	/**
	 * Determine if an Object[A, B] equals Object[A,C, D, B, E, F]
	 * 
	 * @param subsetObject
	 * @param supersetObject
	 * @return
	 */
	@SuppressWarnings("unchecked")
	public static boolean containObject(Object subsetObject, Object supersetObject) {
		if((subsetObject == null) ^ (supersetObject == null)) {
			throw new RuntimeException("the element from subset["+subsetObject+"] and supperset["+supersetObject+"] should be both null or non-null");
		}
		if(subsetObject == null && supersetObject == null) {
			return true;
		}
		if(subsetObject instanceof Map) {
			if(!(supersetObject instanceof Map)) {
				return false;
			}
			return containMap((Map<?, ?>)subsetObject, (Map<?, ?>)supersetObject);
		} else if(subsetObject instanceof Collection) {
			if(!(supersetObject instanceof Collection)) {
				return false;
			}
			return containCollection((Collection<?>)subsetObject, (Collection<?>)supersetObject);
		} else if(subsetObject.getClass().isArray()) {
			if(!supersetObject.getClass().isArray()) {
				return false;
			}
			return containArray(arrayToList(subsetObject).toArray(), arrayToList(supersetObject).toArray());
		}  else if(subsetObject instanceof Dictionary) {
			if(!(supersetObject instanceof Dictionary)) {
				return false;
			}
			return containDictionary((Dictionary<?, ?>)subsetObject, (Dictionary<?, ?>)supersetObject);
		} else if(subsetObject instanceof Optional) {
			if(!(supersetObject instanceof Optional)) {
				return false;
			}
			return containObject(((Optional<?>)subsetObject).orElse(null), ((Optional<?>)supersetObject).orElse(null));
		} else if(subsetObject instanceof Iterable) {
			if(!(supersetObject instanceof Iterable)) {
				return false;
			}
			return containIterable(((Iterable<?>)subsetObject), (Iterable<?>)supersetObject);
		} else if(subsetObject instanceof Iterator) {
			if(!(supersetObject instanceof Iterator)) {
				return false;
			}
			return containCollection(iteratorToList((Iterator<?>)subsetObject), iteratorToList((Iterator<?>)supersetObject));
		} else if(subsetObject instanceof Enumeration) {
			if(!(supersetObject instanceof Enumeration)) {
				return false;
			}
			return containCollection(enumerationToList((Enumeration<?>)subsetObject), enumerationToList((Enumeration<?>)supersetObject));
		}
		return subsetObject.equals(supersetObject);
	}
	
	/**
	 * Determine if an {@link Iterable}[A, B] equals an {@link Iterable}[A,C, D, B, E, F]
	 * @param subset
	 * @param superset
	 */
	static boolean containIterable(Iterable<?> subset, Iterable<?> superset) {
		boolean result;
		for(Object subsetObj:subset) {
			result = false;
			for(Object supersetObj:superset) {
				if(containObject(subsetObj, supersetObj)) {
					result = true;
					break;
				}
			}
			if(!result) {
				return false;
			}
		}

		return true;
	}

	/**
	 * Determine if an {@link Collection}[A, B] equals an {@link Collection}[A,C, D, B, E, F]
	 * @param subset
	 * @param superset
	 */
	static boolean containCollection(Collection<?> subset, Collection<?> superset) {
		if(subset.size() > superset.size()) {
			throw new IllegalArgumentException("the size of subset["+subset.size()+"] should not be greater than the supperset["+superset.size()+"]");
		}
		
		if(superset.containsAll(subset)) {
			return true;
		}
		
		boolean result;
		for(Object subsetObj:subset) {
			result = false;
			for(Object supersetObj:superset) {
				if(containObject(subsetObj, supersetObj)) {
					result = true;
					break;
				}
			}
			if(!result) {
				return false;
			}
		}
		
		return true;
	}
	
	/**
	 * Determine if an {@link Map} equals another {@link Map}
	 * @param subset
	 * @param superset
	 */
	static boolean containMap(Map<?,?> subset, Map<?,?> superset) {
		if(subset.size() > superset.size()) {
			return false;
		}
		
		if(subset.entrySet().containsAll(superset.entrySet())) {
			return true;
		}
		Object subsetKey;
		Object subsetObj;
		Object supersetObj;
		for(Map.Entry<?, ?> entry:subset.entrySet()) {
			subsetKey = entry.getKey();
			supersetObj = superset.get(subsetKey);
			if(supersetObj == null) {
				return false;
			}
			subsetObj = entry.getValue();
			if(!containObject(subsetObj, supersetObj)) {
				return false;
			}
		}
		
		return true;
	}
	
	/**
	 * Determine if an Dictionary equals another Dictionary
	 * @param subset
	 * @param superset
	 */
	static boolean containDictionary(Dictionary<?,?> subset, Dictionary<?,?> superset) {
		if(subset.size() > superset.size()) {
			return false;
		}
		
		Object subsetKey;
		Object subsetObj;
		Object supersetObj;
		for(Enumeration<?> subsetEnum = subset.keys(); subsetEnum.hasMoreElements();) {
			subsetKey = subsetEnum.nextElement();
			supersetObj = superset.get(subsetKey);
			if(supersetObj == null) {
				return false;
			}
			subsetObj = subset.get(subsetKey);
			if(!containObject(subsetObj, supersetObj)) {
				return false;
			}
		}
		
		return true;
	}
	
	/**
	 * Determine if an Object[A, B] equals to another Object[A,C, D, B, E, F]
	 * @param subset
	 * @param superset
	 */
	static boolean containArray(Object[] subset, Object[] superset) {
		if(subset.length > superset.length) {
			throw new IllegalArgumentException("the length of subset["+subset.length+"] should not be greater than the supperset["+superset.length+"]");
		}
		List<Object> supersetList = Arrays.asList(superset);
		List<Object> subsetList = Arrays.asList(subset);
		return containCollection(subsetList, supersetList);
	}
	
	static <T> List<T> iteratorToList(Iterator<T> iterator) {
		List<T> list = new ArrayList<>();
		while(iterator.hasNext()) {
			list.add(iterator.next());
		}
		return list;
	}

	static List<Object> arrayToList(Object array) {
		List<Object> list = new ArrayList<>();
		for(int i = 0; i < Array.getLength(array); i++) {
			list.add(Array.get(array, i));
		}
		return list;
	}

	static <T> List<T> enumerationToList(Enumeration<T> enumeration) {
		List<T> list = new ArrayList<>();
		while(enumeration.hasMoreElements()) {
			list.add(enumeration.nextElement());
		}
		return list;
	}

}
