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
MERGE INTO Customer KEY (CustomerID) VALUES (1, 'Alfreds Futterkiste', 'Berlin');
MERGE INTO Customer KEY (CustomerID) VALUES (2, 'Around the Horn', 'London');
MERGE INTO Orders KEY (OrderID) VALUES (10, 1, 120.50);
MERGE INTO Orders KEY (OrderID) VALUES (11, 1, 80.00);
