import com.gd.magic.groovy.GroovyTestCase

class FailingTest extends GroovyTestCase {

	void testFails() {
		assertEquals(3, 1 + 1)
	}
}
