package com.lanteza.wms.stats.database;

public class StatsDatabaseManager$Exception
  extends RuntimeException
{}
