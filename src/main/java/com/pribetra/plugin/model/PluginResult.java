/*
 * Holds the outcome of one operation: a success flag, status code, message, payload, code,
 * description and exception, each written through its own setter. Only the flag, message, payload
 * and status can be read back publicly. A freshly built instance reports not done, status 0 and
 * null for every object field until setters fill them in. Instances are mutable and carry no
 * locking.
 */
package com.pribetra.plugin.model;

import java.util.HashMap;
import java.util.Map;

public final class PluginResult {
	
	/** 操作执行是否成功 */
	private boolean done = false;
	
	/** 操作的信息 */
	private String message;
	
	/** 操作执行的结果状态码 */
	private int status;
	
	/** 操作返回的数据 */
	private Object data;
	
	/** 操作执行过程中的异常信息 */
	private Exception exception;
	
	/** 操作结果代码 */
	private String code;	

	/** 描述 */
	private String desc;
	
	/** 额外的数据 */
	private Map extras;

	/**
	 * Leaves every field at its default; callers fill in the result through the setters.
	 */
	public PluginResult (){
	}

	private PluginResult (boolean done, String message) {
		this.done = done;
		this.message = message;
	}
	
	private void putExtra(String key, Object value){
		if(extras == null){
			extras = new HashMap();
		}
		// Creates the map on the first put, so extras stays null until a value is stored.
		extras.put(key, value);
	}
	
	private Object getExtra(String key){
		if(extras != null){
			return extras.get(key);
		}
		return null;
	}

	// 标记操作是否成功
	public final void markDone(boolean done){
		// Overwrites the flag, so a result can be flipped back to failed after being marked done.
		this.done = done;
	}
	
	public final boolean isDone(){
		return done;
	}
	
	public final String getMessage(){
		return message;
	}
	
	public final void setMessage(String message){
		this.message = message;
	}
	
	public final Object getData(){
		return data;
	}
	
	public final void setData(Object data){
		this.data = data;
	}
	
	private Exception getException(){
		return exception;
	}
	
	public final void setException(Exception exception){
		this.exception = exception;
	}
	
	private String getCode(){
		return code;
	}
	
	public final void setCode(String code) {
		this.code = code;
	}
	
	private String getDesc() {
		return desc;
	}
	
	public final void setDesc(String desc) {
		this.desc = desc;
	}

	public final void setStatus(int status) {
		this.status = status;
	}

	public final int getStatus() {
		return status;
	}

}
