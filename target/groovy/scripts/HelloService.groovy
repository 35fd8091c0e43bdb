package scripts

import com.gd.magic.Service

/**
 * The service of the scripts root: helloService_hello, helloService_saveBook, helloService_bookTitle.
 */
class HelloService implements Service {

	String hello(String name) {
		logger.info("hello " + name)
		Greeting.greet(name)
	}

	Long saveBook(String title) {
		Book book = new Book(title: title)
		book.persist()
		book.id
	}

	String bookTitle(Long id) {
		Book.load(id).title
	}
}
