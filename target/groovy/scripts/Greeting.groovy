package scripts

/**
 * Used by HelloService, so a change here recompiles it; its main is run by GroovyMain.
 */
class Greeting {

	static String greet(String name) {
		"hello " + name
	}

	static void main(String[] args) {
		System.setProperty("greeting.main", greet("main"))
	}
}
