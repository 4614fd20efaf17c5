/*
 * Three priority levels, declared in order LOW, NORMAL, HIGH.
 */
package com.amplifyframework.datastore.generated.model;

@SuppressWarnings("all")
public enum Priority {
  LOW,
  NORMAL,
  HIGH
}
