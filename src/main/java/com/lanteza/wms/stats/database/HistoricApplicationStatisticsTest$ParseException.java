package com.lanteza.wms.stats.database;

public class HistoricApplicationStatisticsTest$ParseException
  extends RuntimeException
{}
