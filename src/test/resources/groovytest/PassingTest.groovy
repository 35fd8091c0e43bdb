import com.gd.magic.groovy.GroovyTestCase

class PassingTest extends GroovyTestCase {

	void testServiceByName() {
		assertEquals("hello test", helloService.hello("test"))
	}
}
