/*
 * Holds the outcome of a thermostat operation: an operation type, a result code, a description, a
 * reason and a list of per-device status entries. All fields are private and have getters only, so
 * this class is read-only from outside. Both classes are Serializable.
 */
package com.cydedex.data.thermostat;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;

public class ThermostatResult implements Serializable
{
	private int op_type;
	private int result_code;
	private String desc;
	private String result_reason;
	/**
	 * Starts as an empty list, so getInfo returns a non-null list unless the field is replaced.
	 */
	private List<ThermostatStatus> result_data = new ArrayList<ThermostatResult.ThermostatStatus>();
	
	public  int getCode()
	{
		return result_code;
	}
	
	public  int getType()
	{
		return op_type;
	}
	
	public String getDesc()
	{
		return desc;
	}
	
	public String getReason()
	{
		return result_reason;
	}
	
	public List<ThermostatStatus> getInfo()
	{
		return result_data;
	}
	
	
	/**
	 * This is a non-static inner class, so each instance holds a reference to its enclosing
	 * ThermostatResult, and serializing a status also serializes that result.
	 */
	public class ThermostatStatus implements Serializable
	{
		private int current_work_mode;
		private int adjust_remain_time;
		private float  cool_temp;
		private float  heat_temp;
		private String physical_id;
		private float  current_temp;
		private int    current_hum;
		private int    fan_mode;
		private int    device_type;
		private int    fan_remain_time;
		private int    work_mode;
		private List<String> passive_device;
		
		public float getCool_temp() 
		{
			return cool_temp;
		}
		
		public int getWork_mode() 
		{
			return work_mode;
		}
		
		public int getFan_remain_time() 
		{
			return fan_remain_time;
		}
		
		public float getHeat_temp()
		{
			return heat_temp;
		}
		
		public int getFan_mode() {
			return fan_mode;
		}
		
		public float getCurrent_temp() 
		{
			return current_temp;
		}
		
		public int getDevice_type()
		{
			return device_type;
		}
		
		public String getPhysical_id() 
		{
			return physical_id;
		}
		
		public int getCurrent_hum() 
		{
			return current_hum;
		}
		
		public int getAdjust_remain_time() 
		{
			return adjust_remain_time;
		}
	
		/**
		 * Returns current_work_mode, a separate field from work_mode returned by getWork_mode.
		 */
		public int getCurrWork_mode()
		{
			return current_work_mode;
		}
		
		public List<String> getPassive_device()
		{
			return passive_device;
		}
	}
}
