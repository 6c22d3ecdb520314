/*
 * The operations setOperation can record on a StageObject.
 */
package oracle.communications.platform.ies;

public enum StageObjectOperation
{
    create,
    update,
    delete,
    ignore
}
