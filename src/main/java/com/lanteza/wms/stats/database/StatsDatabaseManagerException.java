/*
 * Unchecked exception with no members of its own, so it has only the implicit no-argument
 * constructor, with no message or cause.
 */
package com.lanteza.wms.stats.database;

public class StatsDatabaseManagerException
  extends RuntimeException
{}
