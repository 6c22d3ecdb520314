package oracle.communications.platform.ies;

import java.util.ArrayList;
import java.util.List;

/**
 * ImportInstructions is a class used to pass the instructions for
 * importing.
 *
 */
public class ImportInstructions {
	
	/**
	 * The commit size.
	 */
	private int commitSize;	
	
	 /**
	 * The Constant COMMIT_SIZE.
	 */
	public static final int COMMIT_SIZE = 1000;

	/**
	 * The instruction commit size.
	 */
	public static final String INSTRUCTION_SIZE = "commitSize";
	
	/**
	 * The relationships to include.
	 */
	private String relationshipsToInclude;

	/**
	 * The Constant RELATION_ALL.
	 */
	public static final String RELATION_ALL = "All";

	/**
	 * The Constant RELATION_META.
	 */
	public static final String RELATION_META = "Meta";
	
	/**
	 * The Constant RELATION_DATA.
	 */
	public static final String RELATION_DATA = "Data";
	
	/**
	 * The Constant RELATION_NONE.
	 */
	public static final String RELATION_NONE = "None";

	/**
	 * The instruction on relationship export.
	 */
	public static final String INSTRUCTION_RELATIONSHIP = "relationshipsToInclude";

	
	/**
	 * The action on duplicate.
	 */
	private String duplicateAction;

	/**
	 * The Constant DUPLICATE_IGNORE.
	 */
	public static final String DUPLICATE_IGNORE = "Ignore";

	/**
	 * The Constant DUPLICATE_ERROR.
	 */
	public static final String DUPLICATE_ERROR = "Error";
	
	/**
	 * The Constant DUPLICATE_UPDATE.
	 */
	public static final String DUPLICATE_UPDATE = "Update";
	
	/**
	 * The instruction duplicate.
	 */
	public static final String INSTRUCTION_DUPLICATE = "duplicateAction";
	
	
	/** 
	 * The queries.
	 */
	private List queries;	
	
	/**
	 * Instantiates a new import instructions.
	 */
	public ImportInstructions() {
		super();
		// Defaults: commit every 1000, no queries, update duplicates, include only Meta
		// relationships.
		this.commitSize = COMMIT_SIZE;
		this.queries = new ArrayList();
		this.duplicateAction = DUPLICATE_UPDATE;
		this.relationshipsToInclude = RELATION_META;
	}
	
	/**
	 * Instantiates a new import instructions.
	 *
	 * @param queries - the queries
	 * @param duplicationAction - the duplication action
	 * @param relationshipTypes - the relationship types
	 * @param commitSize - the commit size
	 */
	public ImportInstructions(final List queries, final String duplicationAction,
							  final String relationshipTypes, final int commitSize) {
		super();
		// Commit size and queries are stored as given. The two strings go through their setters,
		// so they are normalized exactly as with the no-arg defaults.
		this.commitSize = commitSize;
		this.queries = queries;
		setDuplicateAction(duplicationAction);
		setRelationshipsToInclude(relationshipTypes);
	}
	
	/**
	 * Gets the commit size.
	 *
	 * @return the commit size
	 */
	public int getCommitSize() {
		return commitSize;
	}
	
	/**
	 * Sets the commit size.
	 *
	 * @param size the new commit size
	 */
	public void setCommitSize(int size) {
		commitSize = size;
	}

	/**
	 * Gets the duplicate action.
	 *
	 * @return the duplicate action
	 */
	public String getDuplicateAction() {
		return duplicateAction;
	}

	/**
	 * Sets the duplicate action.
	 *
	 * @param dup - the new duplicate action
	 */
	public void setDuplicateAction(String dup) {
		// Null falls back to Update, the same as the no-arg default.
		if (null == dup) {
			this.duplicateAction = DUPLICATE_UPDATE;
			return;
		}
		// Matching ignores case and stores the canonical constant, so "error" becomes "Error". Any
		// other text becomes Update, so the getter only ever returns one of the three constants.
		if (DUPLICATE_ERROR.equalsIgnoreCase(dup)) {
			this.duplicateAction = DUPLICATE_ERROR;
		} else if (DUPLICATE_IGNORE.equalsIgnoreCase(dup)) {
			this.duplicateAction = DUPLICATE_IGNORE;
		} else {
			this.duplicateAction = DUPLICATE_UPDATE;
		}
	}
	
	/**
	 * Gets the queries.
	 *
	 * @return the list of queries
	 */
	public List getQueries() {
		return queries;
	}
	
	/**
	 * Sets the queries.
	 *
	 * @param queries - the new queries
	 */
	public void setQueries(List queries) {
		this.queries = queries;
	}

	/**
	 * Gets the relationships to include.
	 *
	 * @return the relationships
	 */
	public String getRelationshipsToInclude() {
		return relationshipsToInclude;
	}

	/**
	 * Sets the relationships to include.
	 *
	 * @param relationshipTypes - the new relationships
	 */
	public void setRelationshipsToInclude(String relationshipTypes) {
		// Same scheme as the duplicate action: null or unknown text becomes Meta, and "all",
		// "data" or "none" in any case map to their constants.
		if (null == relationshipTypes) {
			relationshipsToInclude = RELATION_META;
			return;
		}
		if (RELATION_ALL.equalsIgnoreCase(relationshipTypes)) {
			relationshipsToInclude = RELATION_ALL;
		} else if (RELATION_DATA.equalsIgnoreCase(relationshipTypes)) {
			relationshipsToInclude = RELATION_DATA;
		} else if (RELATION_NONE.equalsIgnoreCase(relationshipTypes)) {
			relationshipsToInclude = RELATION_NONE;
		} else {
			relationshipsToInclude = RELATION_META;
		}
	}
	
	
	

}
