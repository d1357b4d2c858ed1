/*
 * Helpers that map between strings, slf4j Level values and Logger checks, and that change a
 * logger's level through log4j only when log4j's Logger class is found at runtime.
 */
package com.brimemex.foundation.logging;

import com.brimemex.foundation._NSUtilities;

import org.slf4j.Logger;
import org.slf4j.event.Level;

@SuppressWarnings("Duplicates")
public class Slf4JUtils {

	/**
	 * Case-insensitive name lookup, so "warn" gives WARN; an unknown name or null makes the call
	 * throw and yields null.
	 */
	public static Level toLevel(String level){
		try{
			return Level.valueOf(level.toUpperCase());
		}catch(Exception e){
			return null;
		}
	}

	/**
	 * Returns the most detailed enabled level, testing TRACE first and ERROR last, or null when
	 * the logger is null or every level is off.
	 */
	public static Level levelForLogger(Logger logger){
		if(logger == null){
			return null;
		}
		if(logger.isTraceEnabled()){
			return Level.TRACE;
		}
		else if(logger.isDebugEnabled()){
			return Level.DEBUG;
		}
		else if(logger.isInfoEnabled()){
			return Level.INFO;
		}
		else if(logger.isWarnEnabled()){
			return Level.WARN;
		}
		else if(logger.isErrorEnabled()){
			return Level.ERROR;
		}
		return null;
	}

	public static boolean isEnabled(Level level,Logger logger){
		switch (level){
			case ERROR:
				return logger.isErrorEnabled();
			case WARN:
				return logger.isWarnEnabled();
			case INFO:
				return logger.isInfoEnabled();
			case DEBUG:
				return logger.isDebugEnabled();
			case TRACE:
				return logger.isTraceEnabled();
			default:
				return false;
		}
	}

	public static void log(Level level,Logger logger,String message,Object ...args){
		switch (level){
			case ERROR:
				 logger.error(message,args);
				 break;
			case WARN:
				logger.warn(message,args);
				break;
			case INFO:
				logger.info(message,args);
				break;
			case DEBUG:
				logger.debug(message,args);
				break;
			case TRACE:
				logger.trace(message,args);
				break;
		}
	}

	/**
	 * Does nothing when log4j is absent; log4j types are touched only inside Log4JHelper, after
	 * that check.
	 */
	public static void setLevelForLogger(Level newLevel, Logger logger){
		if(Log4JHelper.canSetLevel()){
			Log4JHelper.setLevelForLogger(newLevel.name(),logger);
		}
	}

	public static boolean canSetLevel(){
		return Log4JHelper.canSetLevel();
	}


	private static class Log4JHelper{

		public static boolean canSetLevel(){
			if(_NSUtilities.classWithName("org.apache.log4j.Logger") != null){
				return true;
			}
			return false;
		}

		public static void setLevelForLogger(String newLevel, Logger logger){
			org.apache.log4j.Logger log4j = org.apache.log4j.Logger.getLogger(logger.getName());
			// Passes the slf4j level name, such as DEBUG, which log4j maps to its level of the
			// same name.
			log4j.setLevel(org.apache.log4j.Level.toLevel(newLevel));
		}

	}
}
