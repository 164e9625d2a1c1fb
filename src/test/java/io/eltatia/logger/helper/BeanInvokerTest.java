/*
 * Checks that a setter and a getter called through BeanInvoker reach the bean, and that a failing
 * setter surfaces as a RuntimeException.
 */
package io.eltatia.logger.helper;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;

import org.junit.jupiter.api.Test;

class BeanInvokerTest {

	public static class Account {
		private int age;

		public int getAge() {
			return age;
		}

		public void setAge(int age) {
			if (age < 0) {
				throw new IllegalArgumentException("age " + age);
			}
			this.age = age;
		}
	}

	@Test
	void setterSetsAndPassesOnItsFailure() throws Exception {
		Account account = new Account();
		BeanInvoker.invokeSetter(Account.class.getMethod("setAge", int.class), account, 30);
		assertEquals(30, BeanInvoker.invokeGetter(Account.class.getMethod("getAge"), account));

		// setAge throws for -1, which comes back as a RuntimeException, and the earlier 30 stays
		// in place.
		assertThrows(RuntimeException.class, () -> BeanInvoker.invokeSetter(Account.class.getMethod("setAge", int.class), account, -1));
		assertEquals(30, account.getAge());
	}
}
