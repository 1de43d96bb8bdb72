package com.remote.service.api;

/**
 * Stand-in for an outside library's remote-service interface that cannot be had here.
 * The app only holds a field of this type (ct007/service/ServiceConnector) and calls no member.
 */
public interface RemoteService {
}
