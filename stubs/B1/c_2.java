/*
 * Stand-in for the obfuscated ML Kit success continuation: a turns the finished task's result into
 * the next task. Kind 8, on the scanner in target, starts the scan once its module is available.
 */
package B1;

public final class c_2 {
	public final int kind;
	public final Object target;

	public c_2(int kind, Object target) {
		this.kind = kind;
		this.target = target;
	}

	public W0.m_2 a(Object result) throws Exception {
		switch (kind) {
		case 8: {
			H0.a_2 availability = (H0.a_2) result;
			if (!availability.b) {
				throw new E1.a_2(availability.a, "Code scanner module is not available.");
			}
			return ((M1.c_2) target).c();
		}
		default:
			throw new IllegalStateException("unknown continuation kind " + kind);
		}
	}
}
