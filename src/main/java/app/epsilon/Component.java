package app.epsilon;

/**
 * A data record carried as one part of a message: Account, Reading2, Sample3 and Transform3.
 * It is not adventure's text Component; files that import that one keep it.
 */
public interface Component {
}
