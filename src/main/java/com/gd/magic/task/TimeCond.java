/*
 * Holder for a task's schedule conditions; TaskWorker reads only times, using the hour, minute and
 * second of each entry.
 */
package com.gd.magic.task;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

public class TimeCond
{
	Set<Integer> dayOfWeeks = new HashSet<Integer>();
	Set<Integer> dayOfMonths = new HashSet<Integer>();
	Set<Integer> months = new HashSet<Integer>();
	List<Calendar> times = new ArrayList<Calendar>();
	List<long[]> timeRanges = new ArrayList<long[]>();
}
