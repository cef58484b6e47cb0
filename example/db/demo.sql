-- The example database (H2). The connection string in bsf/bsfconfig.xml and processor.xml runs this
-- script on every new connection, so it only creates what is not there yet.
CREATE TABLE IF NOT EXISTS Customer (
  CustomerID INT PRIMARY KEY,
  Name VARCHAR(40) NOT NULL,
  City VARCHAR(40)
);
CREATE TABLE IF NOT EXISTS Orders (
  OrderID INT PRIMARY KEY,
  CustomerID INT NOT NULL REFERENCES Customer(CustomerID),
  Amount DECIMAL(10,2)
);
-- the first rows, only into empty tables (later connections must not undo what was stored)
INSERT INTO Customer SELECT * FROM (VALUES (1, 'Alfreds Futterkiste', 'Berlin'), (2, 'Around the Horn', 'London'))
  WHERE NOT EXISTS (SELECT 1 FROM Customer);
INSERT INTO Orders SELECT * FROM (VALUES (10, 1, 120.50), (11, 1, 80.00))
  WHERE NOT EXISTS (SELECT 1 FROM Orders);
-- A function for BsfProcedure methods: one row, the customer and the total of its orders of at least MinAmount.
CREATE ALIAS IF NOT EXISTS ORDER_TOTAL AS $$
java.sql.ResultSet orderTotal(java.sql.Connection con, int customerId, java.math.BigDecimal minAmount) throws java.sql.SQLException {
    java.sql.PreparedStatement ps = con.prepareStatement("SELECT CAST(? AS INT) AS CustomerID, COALESCE(SUM(Amount), 0) AS Total"
        + " FROM Orders WHERE CustomerID = ? AND Amount >= ?");
    ps.setInt(1, customerId);
    ps.setInt(2, customerId);
    ps.setBigDecimal(3, minAmount);
    return ps.executeQuery();
}
$$;
