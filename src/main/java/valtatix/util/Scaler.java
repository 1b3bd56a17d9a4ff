package valtatix.util;

/**
 * A class for scaling values by a sequence of operations.
 */
public class Scaler {
	/**
	 * Scaling operations.
	 */
	private Operation[] operations;

	/**
	 * Creates a new Scaler without formula.
	 */
	public Scaler() {

	}

	/**
	 * Creates a new Scaler with the specified formula.
	 * @param operation Scaling operations.
	 */
	public Scaler(Operation[] operation) {
		this.operations = operation;
	}

	/**
	 * Adds an operation to the formula.
	 * @param operation The Operation to be added
	 * @return Self Scaler
	 */
	public Scaler add(Operation operation) {
		// Each call copies the array into a new one that is one element longer.
		if(this.operations == null) {
			this.operations = new Operation[] { operation };
			return this;
		}
		Operation[] newOp = new Operation[this.operations.length + 1];
		System.arraycopy(this.operations, 0, newOp, 0, this.operations.length);
		newOp[this.operations.length] = operation;
		this.operations = newOp;
		return this;
	}

	/**
	 * Sets new formula.
	 * @param operations Scaling operations
	 * @return Self Scaler
	 */
	public Scaler setFormula(Operation[] operations) {
		this.operations = operations;
		return this;
	}

	/**
	 * Scales data with preset formula.
	 * @param source Source data
	 * @return Data after scaling
	 */
	public double scale(double source) {
		// Without a formula the value is returned unchanged.
		if(this.operations == null) {
			return source;
		}
		// Operations run in order: on 5, [*2, +3] gives 13 while [+3, *2] gives 16. Unknown
		// operators are skipped.
		for(int i = 0; i < this.operations.length; i++) {
			switch(this.operations[i].getOperator()) {
			case "+":
				source += this.operations[i].getOperand();
				break;
			case "-":
				source -= this.operations[i].getOperand();
				break;
			case "*":
				source *= this.operations[i].getOperand();
				break;
			case "/":
				source /= this.operations[i].getOperand();
				break;
			// Computes operand / source, so operand 1 gives the reciprocal, and source 0 gives an
			// infinity.
			case "1/x":
				source = this.operations[i].getOperand() / source;
				break;
			case "^":
				source = Math.pow(source, this.operations[i].getOperand());
				break;
			// "min" caps the value at the operand; "max" raises it to at least the operand.
			case "min":
				source = Math.min(source, this.operations[i].getOperand());
				break;
			case "max":
				source = Math.max(source, this.operations[i].getOperand());
				break;
			}
		}
		return source;
	}
}
