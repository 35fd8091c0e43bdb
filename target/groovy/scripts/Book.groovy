package scripts

import com.gd.magic.RootEntity

/**
 * The domain class of the scripts root.
 */
class Book extends RootEntity {
	String title
}
