package com.calvelio.osa.example.v4;

import com.calvelio.osa.example.library.Book;

/**
 * Lists the books of the library service at the URL given as argument, e.g.
 * "http://127.0.0.1:8080/odata/".
 */
public class Main {

	public static void main(String[] args) {
		for (Book book : new LibraryClient(args[0]).books().getEntities().asList()) {
			System.out.println(book.getId() + " " + book.getTitle() + " (" + book.getGenre() + ", " + book.getPrice() + ")");
		}
	}

}
