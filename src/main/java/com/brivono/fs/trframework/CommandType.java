/*
 * Gives names to the command codes 0 to 16; fromCode scans the values in order and returns null
 * for a code with no match, such as 17.
 */
package com.brivono.fs.trframework;

@SuppressWarnings("unused")
enum CommandType
{
	None(0),
	ObtainKey(1),
	RemoteRtcUpdate(2),
	StartHostSession(3),
	EndHostSession(4),
	HostCommand(5),
	WriteRtc(6),
	ReadBrokerConfig(7),
	ReadAllVersions(8),
	ReadOneVersion(9),
	WriteBrokerConfig(10),
	RemoteProgram(11),
	VerifyAuthPermission(12),
	ProgramBroker(13),
	FlashFirmware(14),
	ReadAuditLog(15),
	ReleaseShackle(16);

	int code;

	CommandType(int c)
	{
		code = c;
	}

	static CommandType fromCode(int c)
	{
		for (CommandType ct : values())
		{
			if (ct.code == c)
				return ct;
		}

		return null;
	}
}
