package com.brivono.fs.trframework;

import com.google.protobuf.MessageLiteOrBuilder;

/**
 * The message declares no fields, so only MessageLite accessors apply.
 */
public interface NextGenProtocol$AuthorizeSecondaryOpenResponseInEccModeOrBuilder extends MessageLiteOrBuilder {
}
