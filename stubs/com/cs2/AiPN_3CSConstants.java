// Stand-in for the constants of the event-push cloud library's Java face (the native library
// can't be had here): the statuses its calls return.
package com.cs2;

public interface AiPN_3CSConstants {
    int AiPN_3CS_OK = 0;
    int AiPN_3CS_NOT_INITIALIZED = -1;
    int AiPN_3CS_ALREADY_INITIALIZED = -2;
    int AiPN_3CS_INVALID_PARAMETER = -3;
    int AiPN_3CS_NO_SUCH_DATA = -4;
    int AiPN_3CS_FILE_ERROR = -5;
}
