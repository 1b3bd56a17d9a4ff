/*
 * An immutable operator and operand pair. The constructor does not check the operator against the
 * listed set.
 */
package valtatix.util;

/**
 * One step of a Scaler formula: an operator and its operand.
 */
public class Operation {
	/**
	 * One of "+", "-", "*", "/", "1/x", "^", "min", "max".
	 */
	private String operator;
	private double operand;

	public Operation(String operator, double operand) {
		this.operator = operator;
		this.operand = operand;
	}

	public String getOperator() { return operator; }
	public double getOperand() { return operand; }
}
