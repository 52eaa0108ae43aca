package com.pribetra.plugin.exception;

/**
 * Thrown when no device id can be had from a source.
 */
public class IdUnavailableException extends Exception {
}
