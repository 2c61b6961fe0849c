/**
 * A timeline's pending jump: mode 1 asks it to go back to step operand.
 */
class PredicateTransition
{
  int mode;
  int operand;
}
