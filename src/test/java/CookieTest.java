import static org.junit.jupiter.api.Assertions.*;

import java.nio.file.Path;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/** CookieManager over the stand-in's cookie jar (which ignores the applet, so none is made). */
class CookieTest
{
	@TempDir Path dir;
	String old;

	@BeforeEach
	void jar()
	{
		old = System.getProperty("cookies");
		// Each test gets its own empty cookie file.
		System.setProperty("cookies", dir.resolve("cookies.txt").toString());
	}

	@AfterEach
	void restore()
	{
		// Restores the property as it was, clearing it if it had no value.
		if (old == null) System.clearProperty("cookies"); else System.setProperty("cookies", old);
	}

	@Test
	void encodeDecode()
	{
		CookieManager m = new CookieManager(null, "Game");
		String s = "a b;c=d%e\t:\u00e9";
		// Escapes use lowercase hex of the character: é (0xE9) becomes %e9, and space becomes %20.
		assertEquals("a%20b%3bc%3dd%25e%09%3a%e9", m.encode(s));
		assertEquals(s, m.decode(m.encode(s)));
		assertEquals("Ab", m.decode("%41b%4"));  // a truncated escape ends decoding
	}
}
