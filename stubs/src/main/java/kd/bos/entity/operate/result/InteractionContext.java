// Stand-in for the Kingdee platform's InteractionContext: a question an operation asks the user.
package kd.bos.entity.operate.result;

public class InteractionContext {
	private final String simpleMessage;

	public InteractionContext(String simpleMessage) {
		this.simpleMessage = simpleMessage;
	}

	public String getSimpleMessage() {
		return simpleMessage;
	}
}
