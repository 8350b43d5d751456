/*
 * Base type holding a type string that subclasses can read and set.
 */
package com.brarovex.http.task;

public class Task {
    protected String type;
}
