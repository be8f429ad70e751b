/*
 * Checks hex colour parsing: a 0x or 0X prefix with digits in either case is required, else 0
 * results.
 */
package cn.ralvotor.adshelf.color;

import org.junit.Test;

import static org.junit.Assert.assertEquals;

public class HexColorParserTest {

	@Test
	public void parsesAlphaAndRgbAfterThePrefix() {
		assertEquals(0xFF336699, HexColorParser.parseHexColor("0xFF336699"));
		assertEquals(0x80ABCDEF, HexColorParser.parseHexColor("0X80abcdef"));
		assertEquals(0, HexColorParser.parseHexColor("FF336699"));
	}
}
