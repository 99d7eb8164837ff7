/*
 * Error constants with fixed codes from 0xA001 to 0xA009 in declaration order, read through
 * getCode. The enum offers no lookup from a code back to its constant.
 */
package com.brivono.fs.trframework;

enum ServerErrorCode {
    TRServerErrorCodeUnexpectedResponse(0xA001),
    TRServerErrorCodeMissingHeaderField(0xA002),
    TRServerErrorCodeMissingBodyField(0xA003),
    TRServerErrorCodeDecryptFailed(0xA004),
    TRServerErrorCodeClientChallengeMismatch(0xA005),
    TRServerErrorCodeAuthorizationIdMismatch(0xA006),
    TRServerErrorCodeAppError(0xA007),
    TRServerErrorCodeTimeout(0xA008),
    TRServerErrorCodeNetworkFailure(0xA009);

    private int code;

    ServerErrorCode(int code) {
        this.code = code;
    }

    public final int getCode() {
        return this.code;
    }
}
