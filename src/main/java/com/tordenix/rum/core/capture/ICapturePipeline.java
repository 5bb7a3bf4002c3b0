package com.tordenix.rum.core.capture;

/**
 * The type of a capture service's pipeline, which turns what the service captures (T) into events.
 */
public interface ICapturePipeline<T> {
}
